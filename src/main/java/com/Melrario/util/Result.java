/*
 * Five status values: idle, successful, failed, in progress and deferred.
 */
package com.Melrario.util;

public enum Result {IDLE, SUCCESSFUL, FAILED, IN_PROGRESS, DEFERRED};
