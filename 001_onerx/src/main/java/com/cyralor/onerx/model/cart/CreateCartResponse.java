package com.cyralor.onerx.model.cart;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Answer to an accepted create-cart call. The cart itself reaches the vendor later through its
 * update cart webhook. Filled by CartRequestComponent.createCart; no first-commit file reads or
 * sets its members.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateCartResponse {
}
