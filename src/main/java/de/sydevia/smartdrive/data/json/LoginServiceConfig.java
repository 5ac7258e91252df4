package de.sydevia.smartdrive.data.json;

/**
 * Object to handle information of the UAS
 * 
 */
public class LoginServiceConfig {
  /** The login service url */
  private String uasUrl;

  /** The service id */
  private String serviceId;

  /**
   * Constructor
   * 
   * @param uasUrl
   * @param serviceId
   */
  public LoginServiceConfig(String uasUrl, String serviceId) {
    // Values are stored as given; neither argument is checked, so either getter may return null.
    this.uasUrl = uasUrl;
    this.serviceId = serviceId;
  }

  /**
   * The url for the UAS
   * 
   * @return {@link String}
   */
  public String getLoginServiceUrl() {
    return uasUrl;
  }

  /**
   * The service id of the UAS
   * 
   * @return {@link String}
   */
  public String getServiceId() {
    return serviceId;
  }
}
