package com.garbelor.tourist;

/**
 * Summary:  常量映射表{@see AndroidManifest.xml 中<permission>}
 */
public final class Manifest {

    //--------|---------|---------|---------|---------|---------|---------|--------//

    public final static class permission {

        /** 接收JPush消息 */
        public final static String JPUSH_MESSAGE = "com.garbelor.tourist.permission.JPUSH_MESSAGE";
    }

    //--------|---------|---------|---------|---------|---------|---------|--------//

}
