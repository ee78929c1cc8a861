package com.Melrario.service.exceptions;

/**
 * An exception occurring as a result of operation with packages.
 */
public abstract class PackageException extends Exception {}
