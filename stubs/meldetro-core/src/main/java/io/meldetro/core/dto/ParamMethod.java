// Stand-in for the maker's io.meldetro.core module: one recorded argument of a call.
package io.meldetro.core.dto;

public class ParamMethod {
    private int parIndex;
    private String paramType;
    private Object val;

    public ParamMethod() {
    }

    public int getParIndex() {
        return parIndex;
    }

    public String getParamType() {
        return paramType;
    }

    public Object getVal() {
        return val;
    }
}
