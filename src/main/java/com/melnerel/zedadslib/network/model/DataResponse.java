/*
 * Generic response wrapper holding a status string and a typed payload; only the exact status
 * "success" counts as success.
 */
package com.melnerel.zedadslib.network.model;

public class DataResponse<T> {

    private String status;

    private T data;

    public boolean isSuccess() {
        return "success".equals(status);
    }

    public T getData() {
        return data;
    }
}
