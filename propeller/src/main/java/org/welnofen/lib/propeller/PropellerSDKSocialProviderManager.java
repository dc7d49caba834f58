/*
 * Records which capabilities each social provider offers and answers queries over them. Every add
 * funnels into the Set overload, which registers a provider the first time it is seen and merges
 * its capabilities into both its own set and one combined set. The lookups only read these
 * structures.
 */
package org.welnofen.lib.propeller;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class PropellerSDKSocialProviderManager {

    private Map<String, Set<String>> mProviderCapabilitiesMap;
    private Set<String> mProviders;
    private Set<String> mCapabilities;

    public PropellerSDKSocialProviderManager() {
        mProviderCapabilitiesMap = new HashMap<>();
        mProviders = new HashSet<>();
        mCapabilities = new HashSet<>();
    }

    /**
     * A null provider or an empty capability list is ignored, so no provider is ever registered
     * with nothing.
     */
    public void add(String provider, String... capabilities) {
        if (provider == null || capabilities == null
                || capabilities.length == 0) return;

        add(provider, PropellerSDKUtil.arrayToSet(capabilities));
    }

    public void add(String provider, Set<String> capabilities) {
        if (provider == null || capabilities == null
                || capabilities.size() == 0) return;

        if (!mProviderCapabilitiesMap.containsKey(provider)) {
            mProviderCapabilitiesMap.put(provider, new HashSet<String>());
            mProviders.add(provider);
        }

        mProviderCapabilitiesMap.get(provider).addAll(capabilities);
        mCapabilities.addAll(capabilities);
    }

    /**
     * An empty or null argument gives false here, but true in the Set overload below.
     */
    public boolean hasCapabilities(String... capabilities) {
        if (capabilities == null || capabilities.length == 0) return false;

        return hasCapabilities(PropellerSDKUtil.arrayToSet(capabilities));
    }

    /**
     * Checks the union across all providers, so capabilities split between providers still count:
     * A with "x" and B with "y" makes {"x","y"} true.
     */
    public boolean hasCapabilities(Set<String> capabilities) {
        if (capabilities == null || capabilities.size() == 0) return true;

        return mCapabilities.containsAll(capabilities);
    }

    public boolean hasCapabilities(String provider, String[] capabilities) {
        return hasCapabilities(provider,
                PropellerSDKUtil.arrayToSet(capabilities));
    }

    /**
     * An unknown provider gives false even for an empty query. A known one gives true for an empty
     * query.
     */
    public boolean hasCapabilities(String provider, Set<String> capabilities) {
        if (provider == null) return false;

        Set<String> providerCapabilities = mProviderCapabilitiesMap.get(provider);

        if (providerCapabilities == null) return false;
        if (capabilities == null || capabilities.size() == 0) return true;

        return providerCapabilities.containsAll(capabilities);
    }

    /**
     * Returns a copy, so callers can change it without touching the registry.
     */
    public Set<String> getProviders() {
        return new HashSet<>(mProviders);
    }

    public Set<String> getProviders(String[] capabilities) {
        return getProviders(PropellerSDKUtil.arrayToSet(capabilities));
    }

    /**
     * Keeps each provider whose own set holds every requested capability. An empty request returns
     * all providers.
     */
    public Set<String> getProviders(Set<String> capabilities) {
        if (capabilities == null || capabilities.size() == 0) return getProviders();

        Set<String> providers = new HashSet<>();

        for (String provider : mProviders) if (hasCapabilities(provider, capabilities)) {
            providers.add(provider);
        }

        return providers;
    }

}
