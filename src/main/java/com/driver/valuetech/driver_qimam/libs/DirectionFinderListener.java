/*
 * Callbacks DirectionFinder invokes: once as a request starts, then with its routes.
 */
package com.driver.valuetech.driver_qimam.libs;

import java.util.List;

public interface DirectionFinderListener {

    void onDirectionFinderStart();

    void onDirectionFinderSuccess(List<Route> routes);
}
