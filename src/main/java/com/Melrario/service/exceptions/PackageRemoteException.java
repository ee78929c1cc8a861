package com.Melrario.service.exceptions;

import android.os.RemoteException;

/**
 * A wrapper around package exception.
 * Use {@code getPackageException} to retrieve a wrapped exception.
 */
public class PackageRemoteException extends RemoteException {

    /**
     * Kept as a field so callers that only expect a RemoteException can still recover the package
     * failure.
     */
    private PackageException packageException;

    public PackageRemoteException(PackageException packageException) {
        this.packageException = packageException;
    }

    /** Retrieves the wrapped exception */
    public PackageException getPackageException() {
        return packageException;
    }

}
