// Stand-in for Fabric's Kit (io.fabric.sdk.android): Fabric's libraries are not served any more
// and their backend is gone. A kit is a named part that Fabric.with starts; here kits only log.
package io.fabric.sdk.android;

public abstract class Kit {
}
