// Stand-in for the maker's io.meldetro.core module: the meldetro.monitoring settings of config-profiling-api.yml.
package io.meldetro.core.parserConfig;

import java.util.List;

public class ConfigForServiceDTO {
    private String serverUrl;
    private String token;
    private String moduleName;
    private List<String> packedScanner;

    public String getServerUrl() {
        return serverUrl;
    }

    public String getToken() {
        return token;
    }

    public String getModuleName() {
        return moduleName;
    }

    public List<String> getPackedScanner() {
        return packedScanner;
    }
}
