package com.zenvavo.util;

public final class R {

    private R(){}

}
