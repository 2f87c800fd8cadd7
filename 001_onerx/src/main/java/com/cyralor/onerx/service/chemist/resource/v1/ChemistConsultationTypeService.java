package com.cyralor.onerx.service.chemist.resource.v1;

import javax.ws.rs.Path;

import org.springframework.stereotype.Service;

import io.swagger.annotations.Api;

/**
 * Registered by JerseyConfig; no job of this part of the program calls it yet, so it serves nothing.
 */
@Path("/v1/chemists/consultation-types")
@Service
@Api(value = "Chemist Consultation Type Service")
public class ChemistConsultationTypeService {
}
