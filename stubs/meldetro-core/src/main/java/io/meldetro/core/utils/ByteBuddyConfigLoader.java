// Stand-in for the maker's io.meldetro.core module: the replay library only takes its class loader.
package io.meldetro.core.utils;

public final class ByteBuddyConfigLoader {
    private ByteBuddyConfigLoader() {
    }
}
