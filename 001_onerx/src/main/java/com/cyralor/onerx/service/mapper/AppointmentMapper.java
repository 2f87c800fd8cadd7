/*
 * Converts between family-appointment request models and appointment and patient-document
 * entities. The request side supplies shared fields and the member side the patient; entity ids
 * are read back when mapping to member details.
 */
package com.cyralor.onerx.service.mapper;

import com.cyralor.onerx.model.appointment.family.FamilyAppointmentRequest;
import com.cyralor.onerx.model.appointment.family.MemberAppointmentDetail;
import com.cyralor.onerx.model.appointment.family.MemberAppointmentDetailRequest;
import com.cyralor.onerx.service.entity.AppointmentEntity;
import com.cyralor.onerx.service.entity.PatientDocumentEntity;

import org.springframework.stereotype.Component;

@Component(AppointmentMapper.BEAN_NAME)
public class AppointmentMapper {
    public static final String BEAN_NAME = "appointmentMapper";

    /**
     * Doctor, vendor appointment id and time come from the family request and are shared by every
     * member, while the patient comes from the member entry.
     */
    public AppointmentEntity toAppointmentEntity(final FamilyAppointmentRequest familyAppointmentRequest, final MemberAppointmentDetailRequest memberRequest) {
        AppointmentEntity entity = new AppointmentEntity();
        entity.setDoctorId(familyAppointmentRequest.getDoctorId());
        entity.setVendorAppointmentId(familyAppointmentRequest.getVendorAppointmentId());
        entity.setAppointmentTimeMillis(familyAppointmentRequest.getAppointmentTimeMillis());
        entity.setPatientId(memberRequest.getPatientId());
        return entity;
    }

    /**
     * The url is stored as the file name with isUrl set to true, and the creation time is the
     * moment of the call.
     */
    public PatientDocumentEntity toPatientDocumentEntity(final FamilyAppointmentRequest familyAppointmentRequest, final MemberAppointmentDetailRequest memberRequest, final String url) {
        PatientDocumentEntity entity = new PatientDocumentEntity();
        entity.setPatientId(memberRequest.getPatientId());
        entity.setIsUrl(true);
        entity.setFileName(url);
        entity.setCreateTimeMillis(System.currentTimeMillis());
        return entity;
    }

    /**
     * The vendor appointment id is exposed as externalAppointmentId; the id and family appointment
     * id are whatever the entity holds, so they are null until it has been persisted and linked.
     */
    public MemberAppointmentDetail toMemberAppointmentDetail(final AppointmentEntity appointmentEntity) {
        MemberAppointmentDetail appointmentDetail = new MemberAppointmentDetail();
        appointmentDetail.setPatientId(appointmentEntity.getPatientId());
        appointmentDetail.setAppointmentTimeMillis(appointmentEntity.getAppointmentTimeMillis());
        appointmentDetail.setAppointmentId(appointmentEntity.getId());
        appointmentDetail.setFamilyAppointmentId(appointmentEntity.getFamilyAppointmentId());
        appointmentDetail.setExternalAppointmentId(appointmentEntity.getVendorAppointmentId());
        return appointmentDetail;
    }
}
