package com.velbevo.motopark.model;

import com.velbevo.motopark.AppConstants;

/**
 * Result defaults to KEY_NONE, so an unset response never equals KEY_SUCCESS. sessionID is the
 * session id the server sends with its reply, empty when it sends none.
 */
public class ApiResponse {
    public AppConstants.ResultCode result = AppConstants.ResultCode.KEY_NONE;
    public String sessionID = "";
}
