package com.cyralor.onerx.service.resource.v1;

import javax.ws.rs.Path;

import org.springframework.stereotype.Service;

import io.swagger.annotations.Api;

/**
 * Registered by JerseyConfig; no job of this part of the program calls it yet, so it serves nothing.
 */
@Path("/v1/amazon-orders")
@Service
@Api(value = "Amazon Order Service")
public class AmazonOrderService {
}
