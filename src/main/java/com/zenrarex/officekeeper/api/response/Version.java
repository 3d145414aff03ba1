/*
 * Answer to getVersion: a list of entries, each holding one version string.
 */
package com.zenrarex.officekeeper.api.response;

import java.util.List;

public class Version extends ResultResponse {
    private List<Data> data;

    public List<Data> getData() { return data; }

    public static class Data {
        private String version;

        public String getVersion() { return version; }
    }
}
