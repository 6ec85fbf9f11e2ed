package com.example.verification;

public final class Manifest {
  public static final class permission {
    public static final String CAMERA="android.permission.CAMERA";
  }
}
