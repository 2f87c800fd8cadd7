package com.cyralor.onerx.fraud.service.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Whether a callback was queued for this verification. Present on /verify whenever a purpose was supplied. 
 * Delivery runs in the background, after the response has been sent, so a slow receiver never adds to /verify 
 * latency. The consequence is that this block cannot say whether the POST succeeded -- by the time that is known 
 * the response is long gone. It reports scheduling only; the outcome is logged service-side against the same 
 * request_id.
 */
@Schema(description = "Whether a callback was queued for this verification. Present on /verify whenever a purpose was supplied.  Delivery runs in the background, after the response has been sent, so a slow receiver never adds to /verify latency. The consequence is that this block cannot say whether the POST succeeded -- by the time that is known the response is long gone. It reports scheduling only; the outcome is logged service-side against the same request_id.")

public class WebhookDelivery   {
  /**
   * All five fields start null. Nothing here enforces that reason is set only when scheduled is
   * false, or that mode is set at all. Code that fills this object has to keep the schema's rules
   * itself.
   */
  @SerializedName("purpose")
  private String purpose = null;

  @SerializedName("scheduled")
  private Boolean scheduled = null;

  /**
   * urlConfigured and scheduled are set independently, and neither is derived from the other. A
   * configured URL with scheduled false is therefore possible, and reason is where its cause goes.
   */
  @SerializedName("url_configured")
  private Boolean urlConfigured = null;

  @SerializedName("mode")
  private String mode = null;

  @SerializedName("reason")
  private String reason = null;

  public WebhookDelivery purpose(String purpose) {
    this.purpose = purpose;
    return this;
  }

  /**
   * The purpose whose adapter built the payload.
   * @return purpose
  **/
  @Schema(description = "The purpose whose adapter built the payload.")
  public String getPurpose() {
    return purpose;
  }

  public void setPurpose(String purpose) {
    this.purpose = purpose;
  }

  public WebhookDelivery scheduled(Boolean scheduled) {
    this.scheduled = scheduled;
    return this;
  }

  /**
   * True when a callback was queued. It has NOT been sent yet. To see how it went, grep the service logs for this response&#39;s request_id.
   * @return scheduled
  **/
  @Schema(description = "True when a callback was queued. It has NOT been sent yet. To see how it went, grep the service logs for this response's request_id.")
  public Boolean isScheduled() {
    // Boxed Boolean that may be null. An unset flag means unknown, not false, so check for null
    // before unboxing.
    return scheduled;
  }

  public void setScheduled(Boolean scheduled) {
    this.scheduled = scheduled;
  }

  public WebhookDelivery urlConfigured(Boolean urlConfigured) {
    this.urlConfigured = urlConfigured;
    return this;
  }

  /**
   * Whether a webhook URL exists for this client and purpose.
   * @return urlConfigured
  **/
  @Schema(description = "Whether a webhook URL exists for this client and purpose.")
  public Boolean isUrlConfigured() {
    return urlConfigured;
  }

  public void setUrlConfigured(Boolean urlConfigured) {
    this.urlConfigured = urlConfigured;
  }

  public WebhookDelivery mode(String mode) {
    this.mode = mode;
    return this;
  }

  /**
   * How delivery is performed. Always &#39;background&#39; in this build.
   * @return mode
  **/
  @Schema(description = "How delivery is performed. Always 'background' in this build.")
  public String getMode() {
    return mode;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }

  public WebhookDelivery reason(String reason) {
    this.reason = reason;
    return this;
  }

  /**
   * Why nothing was queued, when scheduled is false. Null otherwise. Usually just means this client has no webhook configured.
   * @return reason
  **/
  @Schema(description = "Why nothing was queued, when scheduled is false. Null otherwise. Usually just means this client has no webhook configured.")
  public String getReason() {
    return reason;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass means a subclass instance is never equal to this class, which keeps
    // equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    WebhookDelivery webhookDelivery = (WebhookDelivery) o;
    // A field added to the class must be added here and to hashCode together, or equal objects
    // could hash differently.
    return Objects.equals(this.purpose, webhookDelivery.purpose) &&
        Objects.equals(this.scheduled, webhookDelivery.scheduled) &&
        Objects.equals(this.urlConfigured, webhookDelivery.urlConfigured) &&
        Objects.equals(this.mode, webhookDelivery.mode) &&
        Objects.equals(this.reason, webhookDelivery.reason);
  }

  @Override
  public int hashCode() {
    return Objects.hash(purpose, scheduled, urlConfigured, mode, reason);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class WebhookDelivery {\n");
    
    sb.append("    purpose: ").append(toIndentedString(purpose)).append("\n");
    sb.append("    scheduled: ").append(toIndentedString(scheduled)).append("\n");
    sb.append("    urlConfigured: ").append(toIndentedString(urlConfigured)).append("\n");
    sb.append("    mode: ").append(toIndentedString(mode)).append("\n");
    sb.append("    reason: ").append(toIndentedString(reason)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // A nested value's newlines each get four more spaces so multi-line output stays under its
    // field name. Null prints as the literal text null.
    return o.toString().replace("\n", "\n    ");
  }
}
