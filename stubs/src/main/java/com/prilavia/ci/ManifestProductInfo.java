// Stand-in for the platform's build info (com.prilavia.ci.ManifestProductInfo): a product's name and the version
// its jar's manifest gives ("dev" when run from classes).
package com.prilavia.ci;

public final class ManifestProductInfo {
    private final String name;
    private final String version;

    private ManifestProductInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static ManifestProductInfo loadProductInfo(String name) {
        final String version = ManifestProductInfo.class.getPackage().getImplementationVersion();
        return new ManifestProductInfo(name, version != null ? version : "dev");
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
