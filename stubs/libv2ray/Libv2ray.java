// Stand-in for the Xray core library (libv2ray), which no registry here serves: the entry points
// that XrayJniBridge calls by reflection.
package libv2ray;

public final class Libv2ray {
    private Libv2ray() {}

    public static String checkVersionX() {
        return "libv2ray stand-in";
    }

    /** The stand-in reads no geo files and keeps no XUDP state, so there is nothing to set up. */
    public static void initCoreEnv(String assetPath, String xudpBaseKey) {}

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
