/*
 * Error and status body: a code, a message and a reason phrase, e.g. code 404 with status "Not
 * Found".
 */
package com.cyralor.onerx.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The status body of a call that returns no data, and the body of every error response.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiResponseStatus {
    private int code;
    private String message;
    private String status;
}
