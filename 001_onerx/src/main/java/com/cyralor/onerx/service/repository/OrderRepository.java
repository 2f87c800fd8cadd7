/*
 * Spring Data repository for OrderEntity rows with Long ids. It adds one lookup, derived from its
 * name, by vendor id and pharmacy order id to the inherited CRUD, paging and sorting. Calls roll
 * back on checked as well as runtime exceptions.
 */
package com.cyralor.onerx.service.repository;

import com.cyralor.onerx.service.entity.OrderEntity;

import java.util.Optional;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA access to the pharmacy orders as received from the vendors.
 */
@Repository(OrderRepository.BEAN_NAME)
@Transactional(rollbackFor = Exception.class)
public interface OrderRepository extends PagingAndSortingRepository<OrderEntity, Long> {

    String BEAN_NAME = "orderRepository";

    /** A vendor's pharmacy order id names one order. */
    Optional<OrderEntity> findByVendorIdAndPharmacyOrderId(String vendorId, String pharmacyOrderId);
}
