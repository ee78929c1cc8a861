/*
 * Holds custom permission names as string constants, so code can refer to them without repeating
 * the literal text.
 */
package com.Melrario;

public final class Manifest {
  public static final class permission {
    public static final String READ_CONTENT="com.Melrario.permission.READ_CONTENT";
    public static final String packread="com.personalguide.permission.packread";
    public static final String APPROVE_UPDATES="com.Melrario.permission.APPROVE_UPDATES";
  }
}
