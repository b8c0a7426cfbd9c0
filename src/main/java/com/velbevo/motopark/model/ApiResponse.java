package com.velbevo.motopark.model;

import com.velbevo.motopark.AppConstants;

/**
 * Result defaults to KEY_NONE, so an unset response never equals KEY_SUCCESS.
 */
public class ApiResponse {
    public AppConstants.ResultCode result = AppConstants.ResultCode.KEY_NONE;
    public String message = "";
}
