// Stand-in for Fabric's Kit (crash-reporting SDK, a service that cannot run here): a plain base type.
package io.fabric.sdk.android;

public abstract class Kit {
}
