// Stand-in for Fabric API: lets a login wait for work (nothing waits here).
package net.fabricmc.fabric.api.networking.v1;

/**
 * Has no waitFor here, unlike Fabric API's, so nothing can delay the login.
 */
public interface LoginSynchronizer {
}
