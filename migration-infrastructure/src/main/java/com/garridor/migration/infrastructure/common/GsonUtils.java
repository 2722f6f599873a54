package com.garridor.migration.infrastructure.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonUtils {

    /**
     * Shared Gson with field names as declared.
     */
    public static final Gson gson = new GsonBuilder().create();
}
