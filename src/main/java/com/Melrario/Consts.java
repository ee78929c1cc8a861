/*
 * Compile-time flags for general debug behaviour and database factory logging, both set to false.
 */
package com.Melrario;

public final class Consts {

    public static final boolean DEBUG = false;
    public static final boolean DATABASE_FACTORY_LOGS_ENABLED = false;
}
