package com.dranoto.sg.xssg_yxd8849_ji54;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
