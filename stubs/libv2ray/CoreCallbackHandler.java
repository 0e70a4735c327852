// Stand-in for the Xray core library (libv2ray), which no registry here serves: the callbacks that
// XrayJniBridge hands to the core.
package libv2ray;

public interface CoreCallbackHandler {
    long onEmitStatus(long code, String message);

    long startup();

    long shutdown();
}
