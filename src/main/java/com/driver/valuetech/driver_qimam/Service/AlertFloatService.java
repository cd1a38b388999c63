package com.driver.valuetech.driver_qimam.Service;

/**
 * The overlay started with FloatService for Google Maps navigation: SkipFloatService's
 * skip-student button under the name the screens start and stop.
 */
public class AlertFloatService extends SkipFloatService {
}
