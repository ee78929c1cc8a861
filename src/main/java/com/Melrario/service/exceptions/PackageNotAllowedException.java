/*
 * Signals a package operation that is not allowed, with no extra data.
 */
package com.Melrario.service.exceptions;

public class PackageNotAllowedException extends PackageException {}
