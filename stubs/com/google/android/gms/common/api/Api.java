// Stand-in for Google Play services' Api (play-services-base): the real library needs the Google
// Play services app on a device. An Api is only a named token handed to GoogleApiClient.Builder.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    /** Options an Api takes; the location API takes none. */
    public interface ApiOptions {

        final class NoOptions implements ApiOptions {
            private NoOptions() {
            }
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Api{" + name + "}";
    }
}
