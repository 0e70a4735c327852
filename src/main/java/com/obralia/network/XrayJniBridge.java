package com.obralia.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

public class XrayJniBridge {

    private static final String TAG = "AllGoodXrayJNI";

    /**
     * Created on first use; getInstance is synchronized, so concurrent first calls cannot build
     * two instances.
     */
    private static XrayJniBridge instance;

    /**
     * Set to true only after getIsRunning reports true; startCore never returns false while it is
     * true, and stopCore always clears it.
     */
    private boolean isRunning = false;
    /**
     * Descriptor given to the last startCore call that passed validation; -1 means none, and
     * stopCore restores that value.
     */
    private int activeTunFd = -1;

    /**
     * Controller from newCoreController, stored only after its start method returned without
     * throwing; stopCore calls stopLoop on it and then drops it.
     */
    private Object activeController = null;
    /**
     * Reason for the most recent startCore failure; it is cleared once the start parameters
     * validate, so a message read later belongs to the latest attempt.
     */
    private String lastErrorMessage = null;

    public static synchronized XrayJniBridge getInstance() {
        if (instance == null) {
            instance = new XrayJniBridge();
        }
        return instance;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Returns "UNKNOWN" in place of null, for example before any start or after a start that
     * succeeded, so callers can show it without a null check.
     */
    public String getLastErrorMessage() {
        return lastErrorMessage != null ? lastErrorMessage : "UNKNOWN";
    }

    /**
     * Reads the link's user info as the user id, plus its host, port and query parameters, then
     * builds the JSON by string concatenation. Every validation failure raised here is an
     * IllegalArgumentException whose message starts with VPN_CONFIG_MISSING. Parameters that are
     * not given keep the defaults below: reality security over tcp, chrome fingerprint, mode auto,
     * path "/", encryption none and no flow.
     */
    public static String parseVlessToConfigJson(String vlessUrl, String filesDirPath) throws IllegalArgumentException {
        String host;
        int port;
        String uuid;
        String sni = "";
        String publicKey = "";
        String shortId = "";
        String fingerprint = "chrome";
        String mode = "auto";
        String path = "/";
        String type = "tcp";
        String security = "reality";
        String flow = "";
        String encryption = "none";

        if (vlessUrl == null || vlessUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("VPN_CONFIG_MISSING: VLESS URL is null or empty");
        }

        if (!vlessUrl.startsWith("vless://")) {
            throw new IllegalArgumentException("VPN_CONFIG_MISSING: Invalid protocol scheme (expected vless://)");
        }

        try {
            Uri vlessUri = Uri.parse(vlessUrl);
            uuid = vlessUri.getUserInfo();
            if (uuid == null || uuid.trim().isEmpty()) {
                throw new IllegalArgumentException("VPN_CONFIG_MISSING: User UUID is missing in VLESS profile");
            }

            host = vlessUri.getHost();
            if (host == null || host.trim().isEmpty()) {
                throw new IllegalArgumentException("VPN_CONFIG_MISSING: Target server host is missing in VLESS profile");
            }

            port = vlessUri.getPort() > 0 ? vlessUri.getPort() : 443;

            // The encoded form is split first and each piece is decoded afterwards, so an escaped
            // "&" or "=" inside a value does not break the key/value split.
            String query = vlessUri.getEncodedQuery();
            if (query == null) {
                query = vlessUri.getQuery();
            }
            // SNI defaults to the host and is replaced only by an sni or serverName parameter.
            sni = host;

            if (query != null) {
                // Keys match case-insensitively and a repeated key keeps its last value;
                // packetEncoding and unknown keys are accepted and ignored.
                String[] parts = query.split("&");
                for (String part : parts) {
                    int idx = part.indexOf("=");
                    // Pieces with no "=" or with "=" at index 0, such as "foo" or "=bar", are
                    // skipped; "sni=" still sets the SNI to an empty string.
                    if (idx > 0) {
                        // URLDecoder turns "%2F" into "/" and "+" into a space; a malformed escape
                        // such as "%zz" throws IllegalArgumentException, which the first catch
                        // below rethrows without the VPN_CONFIG_MISSING prefix.
                        String key = java.net.URLDecoder.decode(part.substring(0, idx), "UTF-8");
                        String val = java.net.URLDecoder.decode(part.substring(idx + 1), "UTF-8");

                        if ("sni".equalsIgnoreCase(key) || "serverName".equalsIgnoreCase(key)) {
                            sni = val;
                        } else if ("pbk".equalsIgnoreCase(key) || "publicKey".equalsIgnoreCase(key)) {
                            publicKey = val;
                        } else if ("sid".equalsIgnoreCase(key) || "shortId".equalsIgnoreCase(key)) {
                            shortId = val;
                        } else if ("fp".equalsIgnoreCase(key)) {
                            fingerprint = val;
                        } else if ("mode".equalsIgnoreCase(key)) {
                            mode = val;
                        } else if ("path".equalsIgnoreCase(key)) {
                            path = val;
                        } else if ("type".equalsIgnoreCase(key) || "network".equalsIgnoreCase(key)) {
                            type = val;
                        } else if ("security".equalsIgnoreCase(key)) {
                            security = val;
                        } else if ("flow".equalsIgnoreCase(key)) {
                            flow = val;
                        } else if ("encryption".equalsIgnoreCase(key)) {
                            encryption = val;
                        } else if ("packetEncoding".equalsIgnoreCase(key)) {
                        }
                    }
                }
            }

            // Holds the outbound's transport block as text so it can be spliced into the final
            // JSON; it always opens with network and security and then adds optional blocks after
            // commas.
            StringBuilder streamSettings = new StringBuilder();
            streamSettings.append("      \"streamSettings\": {\n");
            streamSettings.append("        \"network\": \"").append(type).append("\",\n");
            streamSettings.append("        \"security\": \"").append(security).append("\"");

            // realitySettings is written only when security is "reality" in any letter case; other
            // values such as "tls" or "none" get no security-specific block.
            if ("reality".equalsIgnoreCase(security)) {
                // This check only logs a warning and never stops the build; an empty key or any
                // key under 30 characters triggers it, as does one containing either marker word.
                boolean isDummyKey = publicKey.contains("PUBKEY") || publicKey.contains("PLACEHOLDER") || publicKey.length() < 30;
                if (isDummyKey) {
                    Log.w(TAG, "VLESS Reality publicKey warning: potentially invalid publicKey string: " + publicKey);
                }
                streamSettings.append(",\n        \"realitySettings\": {\n");
                streamSettings.append("          \"show\": false,\n");
                // An empty fp value, as in "fp=", falls back to chrome here.
                streamSettings.append("          \"fingerprint\": \"").append(fingerprint.isEmpty() ? "chrome" : fingerprint).append("\",\n");
                streamSettings.append("          \"serverName\": \"").append(sni).append("\",\n");
                streamSettings.append("          \"publicKey\": \"").append(publicKey).append("\",\n");
                streamSettings.append("          \"shortId\": \"").append(shortId).append("\",\n");
                streamSettings.append("          \"spiderX\": \"/\"\n");
                streamSettings.append("        }");
            }

            // xhttp in any case gets mode and path, tcp gets an empty tcpSettings object, and any
            // other network type gets no transport block.
            if ("xhttp".equalsIgnoreCase(type)) {
                streamSettings.append(",\n        \"xhttpSettings\": {\n");
                streamSettings.append("          \"mode\": \"").append(mode).append("\",\n");
                streamSettings.append("          \"path\": \"").append(path).append("\"\n");
                streamSettings.append("        }");
            } else if ("tcp".equalsIgnoreCase(type)) {
                streamSettings.append(",\n        \"tcpSettings\": {}\n");
            }
            streamSettings.append("\n      }");

            // The user object is built on its own so that flow can be appended only when it is
            // present.
            StringBuilder userConfig = new StringBuilder();
            userConfig.append("                \"id\": \"").append(uuid).append("\",\n");
            // An empty encryption value, as in "encryption=", falls back to none.
            userConfig.append("                \"encryption\": \"").append(encryption.isEmpty() ? "none" : encryption).append("\",\n");
            userConfig.append("                \"level\": 0");
            // A blank flow leaves the key out entirely; otherwise the trimmed value is written.
            if (flow != null && !flow.trim().isEmpty()) {
                userConfig.append(",\n                \"flow\": \"").append(flow.trim()).append("\"");
            }

            Log.i(TAG, "==================================================");
            Log.i(TAG, ">>> SELECTED NODE CONFIGURATION APPLIED:");
            Log.i(TAG, ">>> Host: " + host + ":" + port);
            Log.i(TAG, ">>> Security: " + security + ", Network: " + type);
            Log.i(TAG, ">>> SNI: " + sni + ", Flow: " + flow);
            // A public key longer than 8 characters is logged as its first 8 characters followed
            // by "...".
            Log.i(TAG, ">>> PBK: " + (publicKey.length() > 8 ? publicKey.substring(0, 8) + "..." : publicKey) + ", SID: " + shortId);
            Log.i(TAG, "==================================================");

            // Fixed template around the parsed values: a tun inbound with sniffing on http, tls
            // and quic, and a SOCKS inbound with UDP on the loopback address at port 10808.
            // Outbounds are proxy, direct and block, with host, port and the two built blocks
            // placed in proxy. Routing first sends UDP to port 53 from tun through proxy, then
            // every connection from either inbound through proxy as well.
            return "{\n" +
                   "  \"log\": {\n" +
                   "    \"loglevel\": \"warning\"\n" +
                   "  },\n" +
                   "  \"dns\": {\n" +
                   "    \"servers\": [\n" +
                   "      \"1.1.1.1\",\n" +
                   "      \"8.8.8.8\",\n" +
                   "      \"https://dns.google/dns-query\",\n" +
                   "      \"localhost\"\n" +
                   "    ]\n" +
                   "  },\n" +
                   "  \"inbounds\": [\n" +
                   "    {\n" +
                   "      \"tag\": \"tun-in\",\n" +
                   "      \"protocol\": \"tun\",\n" +
                   "      \"settings\": {\n" +
                   "        \"name\": \"tun0\",\n" +
                   "        \"mtu\": 1500\n" +
                   "      },\n" +
                   "      \"sniffing\": {\n" +
                   "        \"enabled\": true,\n" +
                   "        \"destOverride\": [\"http\", \"tls\", \"quic\"],\n" +
                   "        \"routeOnly\": false\n" +
                   "      }\n" +
                   "    },\n" +
                   "    {\n" +
                   "      \"tag\": \"socks-in\",\n" +
                   "      \"port\": 10808,\n" +
                   "      \"listen\": \"127.0.0.1\",\n" +
                   "      \"protocol\": \"socks\",\n" +
                   "      \"settings\": {\n" +
                   "        \"auth\": \"noauth\",\n" +
                   "        \"udp\": true\n" +
                   "      }\n" +
                   "    }\n" +
                   "  ],\n" +
                   "  \"outbounds\": [\n" +
                   "    {\n" +
                   "      \"tag\": \"proxy\",\n" +
                   "      \"protocol\": \"vless\",\n" +
                   "      \"settings\": {\n" +
                   "        \"vnext\": [\n" +
                   "          {\n" +
                   "            \"address\": \"" + host + "\",\n" +
                   "            \"port\": " + port + ",\n" +
                   "            \"users\": [\n" +
                   "              {\n" +
                   userConfig.toString() + "\n" +
                   "              }\n" +
                   "            ]\n" +
                   "          }\n" +
                   "        ]\n" +
                   "      },\n" +
                   streamSettings.toString() + "\n" +
                   "    },\n" +
                   "    {\n" +
                   "      \"tag\": \"direct\",\n" +
                   "      \"protocol\": \"freedom\",\n" +
                   "      \"settings\": {}\n" +
                   "    },\n" +
                   "    {\n" +
                   "      \"tag\": \"block\",\n" +
                   "      \"protocol\": \"blackhole\",\n" +
                   "      \"settings\": {}\n" +
                   "    }\n" +
                   "  ],\n" +
                   "  \"routing\": {\n" +
                   "    \"domainStrategy\": \"IPIfNonMatch\",\n" +
                   "    \"rules\": [\n" +
                   "      {\n" +
                   "        \"type\": \"field\",\n" +
                   "        \"inboundTag\": [\"tun-in\"],\n" +
                   "        \"port\": \"53\",\n" +
                   "        \"network\": \"udp\",\n" +
                   "        \"outboundTag\": \"proxy\"\n" +
                   "      },\n" +
                   "      {\n" +
                   "        \"type\": \"field\",\n" +
                   "        \"inboundTag\": [\"tun-in\", \"socks-in\"],\n" +
                   "        \"outboundTag\": \"proxy\"\n" +
                   "      }\n" +
                   "    ]\n" +
                   "  }\n" +
                   "}";
        } catch (IllegalArgumentException iae) {
            // Validation errors thrown above pass through unchanged, so their VPN_CONFIG_MISSING
            // messages reach the caller as written.
            throw iae;
        } catch (Exception e) {
            // Any other exception during parsing is logged and rethrown as
            // IllegalArgumentException with the VPN_CONFIG_MISSING prefix and the original
            // message.
            Log.e(TAG, "Failed to parse VLESS URI: " + e.getMessage(), e);
            throw new IllegalArgumentException("VPN_CONFIG_MISSING: Invalid VLESS configuration format: " + e.getMessage());
        }
    }

    /**
     * Returns true only when the controller reports running after its start method; on every false
     * return lastErrorMessage holds the reason. The instance monitor is held throughout, including
     * the 250 ms retry sleep, so stopCore and other starts wait until it finishes.
     */
    public synchronized boolean startCore(Context context, String configJson, int tunFd) {
        // A second start stops the current session first; Java monitors are reentrant, so calling
        // the synchronized stopCore here does not deadlock.
        if (isRunning) {
            stopCore();
        }

        // Rejects the call before the descriptor is recorded or the core library is loaded; tunFd
        // 0 is accepted, -1 is not.
        if (configJson == null || configJson.trim().isEmpty() || tunFd < 0) {
            lastErrorMessage = "Invalid start parameters: configJson is empty or tunFd is invalid (tunFd=" + tunFd + ")";
            Log.e(TAG, lastErrorMessage);
            return false;
        }

        activeTunFd = tunFd;
        lastErrorMessage = null;

        Log.i(TAG, "[DIAGNOSTIC] startCore called: tunFd=" + tunFd + ", configJson.length=" + configJson.length());

        try {
            // The config is also saved as config.json in the app files directory, replacing any
            // earlier copy, while the same text is passed straight to the start method below; a
            // write failure goes to the general catch.
            File configFile = new File(context.getFilesDir(), "config.json");
            try (FileOutputStream fos = new FileOutputStream(configFile)) {
                fos.write(configJson.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }

            // If a binding class is missing, control goes to the ClassNotFoundException catch.
            Class<?> libv2rayClass = Class.forName("libv2ray.Libv2ray");
            Log.i(TAG, "[DIAGNOSTIC] libv2ray.Libv2ray class loaded: " + libv2rayClass.getName());

            // The version query is optional; any failure, including a missing method, is
            // swallowed.
            try {
                Method checkVersionX = libv2rayClass.getMethod("checkVersionX");
                String version = (String) checkVersionX.invoke(null);
                Log.i(TAG, "Active native Xray version: " + version);
            } catch (Exception e) {
            }

            // Any failure while deriving the key or calling initCoreEnv is only logged in the
            // catch below, and startup goes on to create the controller.
            try {
                String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                // Without an ANDROID_ID the seed falls back to a string built from the package
                // name, so the derived key stays fixed for the app.
                if (androidId == null || androidId.trim().isEmpty()) {
                    androidId = "allgood-stable-device-" + context.getPackageName();
                }

                // Hashing the prefixed id with SHA-256 gives a 32-byte value that is the same on
                // every start on the device.
                String seedString = "allgood-xudp-basekey:" + androidId;
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
                byte[] raw32Bytes = md.digest(seedString.getBytes(java.nio.charset.StandardCharsets.UTF_8));

                // URL-safe Base64 without padding or line breaks turns the 32 bytes into 43
                // characters, since 256 bits need ceil(256/6) = 43 six-bit symbols.
                String base64UrlNoWrapBaseKey = android.util.Base64.encodeToString(raw32Bytes, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING).trim();

                // Decoding the text again checks the round trip; 43 unpadded characters give back
                // 32 bytes.
                byte[] checkBytes = android.util.Base64.decode(base64UrlNoWrapBaseKey, android.util.Base64.URL_SAFE);
                int baseKeyDecodedLength = (checkBytes != null) ? checkBytes.length : 0;
                Log.i(TAG, "XUDP BaseKey validated: raw length = " + baseKeyDecodedLength + " bytes");

                // Any length other than 32 throws, which the outer catch only logs, so initCoreEnv
                // is skipped for this start.
                if (baseKeyDecodedLength != 32) {
                    throw new IllegalStateException("XUDP BaseKey verification failed: length is " + baseKeyDecodedLength + ", expected 32 bytes");
                }

                String assetPath = context.getFilesDir().getAbsolutePath();

                // The two-argument initCoreEnv taking the path and key is tried first, then a
                // one-argument form with the path only; if neither exists only a warning is
                // logged. Errors raised inside the call arrive as InvocationTargetException and
                // reach the outer catch.
                try {
                    Method initEnv = libv2rayClass.getMethod("initCoreEnv", String.class, String.class);
                    initEnv.invoke(null, assetPath, base64UrlNoWrapBaseKey);
                    Log.i(TAG, "Libv2ray.initCoreEnv called successfully with assetPath and 32-byte BaseKey");
                } catch (NoSuchMethodException e) {
                    try {
                        Method initEnv = libv2rayClass.getMethod("initCoreEnv", String.class);
                        initEnv.invoke(null, assetPath);
                        Log.i(TAG, "Libv2ray.initCoreEnv called with assetPath (1-arg variant)");
                    } catch (NoSuchMethodException e2) {
                        Log.w(TAG, "Libv2ray.initCoreEnv method not found on class");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to initialize core environment / XUDP BaseKey: " + e.getMessage(), e);
            }

            // The callback type is known only at run time, so it is implemented with a dynamic
            // proxy; every callback returns 0L, onEmitStatus logs its code and message, and
            // startup and shutdown just log that they arrived.
            Class<?> callbackHandlerClass = Class.forName("libv2ray.CoreCallbackHandler");
            Object callbackInstance = java.lang.reflect.Proxy.newProxyInstance(
                    callbackHandlerClass.getClassLoader(),
                    new Class[]{callbackHandlerClass},
                    (proxy, method, args) -> {
                        String methodName = method.getName();
                        if ("onEmitStatus".equals(methodName)) {
                            // A missing or non-numeric first argument logs code 0, and a missing
                            // second argument logs an empty message.
                            long statusCode = (args != null && args.length > 0 && args[0] instanceof Number) ? ((Number) args[0]).longValue() : 0L;
                            String statusMessage = (args != null && args.length > 1) ? String.valueOf(args[1]) : "";
                            Log.d(TAG, "CoreController onEmitStatus [" + statusCode + "]: " + statusMessage);
                            return 0L;
                        } else if ("startup".equals(methodName)) {
                            Log.i(TAG, "CoreController startup callback received");
                            return 0L;
                        } else if ("shutdown".equals(methodName)) {
                            Log.i(TAG, "CoreController shutdown callback received");
                            return 0L;
                        }
                        return 0L;
                    }
            );

            // The controller factory takes the proxy; a null result ends the start with
            // XRAY_START_FAILED before any start method is looked up.
            Method newCoreControllerMethod = libv2rayClass.getMethod("newCoreController", callbackHandlerClass);
            Object controller = newCoreControllerMethod.invoke(null, callbackInstance);

            if (controller == null) {
                lastErrorMessage = "XRAY_START_FAILED: Libv2ray.newCoreController returned null";
                Log.e(TAG, lastErrorMessage);
                return false;
            }

            Log.i(TAG, "[DIAGNOSTIC] CoreController instance created: " + controller.getClass().getName());

            // Диагностическая проверка поддержки прокидывания дескриптора TUN через окружение
            try {
                // The descriptor is published under two environment variable names with overwrite
                // on; any Throwable is only logged, so the start goes on either way.
                android.system.Os.setenv("xray.tun.fd", String.valueOf(tunFd), true);
                android.system.Os.setenv("XRAY_TUN_FD", String.valueOf(tunFd), true);
                Log.i(TAG, "[DIAGNOSTIC] Environment set: xray.tun.fd=" + tunFd + ", XRAY_TUN_FD=" + tunFd);
            } catch (Throwable t) {
                Log.w(TAG, "Note setting tun fd env vars: " + t.getMessage());
            }

            Method startLoopMethod = null;
            Object[] startLoopArgs = null;
            Method[] controllerMethods = controller.getClass().getMethods();

            // For diagnostics only, logs each public controller method whose lowercased name
            // contains loop, start or run, in the form "name(String, long):boolean; "; this text
            // plays no part in choosing the method.
            StringBuilder methodsList = new StringBuilder();
            for (Method m : controllerMethods) {
                if (m.getName().toLowerCase().contains("loop") || m.getName().toLowerCase().contains("start") || m.getName().toLowerCase().contains("run")) {
                    methodsList.append(m.getName()).append("(");
                    Class<?>[] pTypes = m.getParameterTypes();
                    for (int i = 0; i < pTypes.length; i++) {
                        if (i > 0) methodsList.append(", ");
                        methodsList.append(pTypes[i].getSimpleName());
                    }
                    methodsList.append("):").append(m.getReturnType().getSimpleName()).append("; ");
                }
            }
            Log.i(TAG, "[DIAGNOSTIC] CoreController matching methods: " + methodsList.toString());

            // For startLoop, (String, int or Integer) receives the descriptor as is and (String,
            // long or Long) receives it widened to long, and either ends the search; (String)
            // alone receives only the config and does not end it, so a two-argument startLoop
            // later in the array replaces it.
            for (Method m : controllerMethods) {
                if ("startLoop".equals(m.getName())) {
                    Class<?>[] paramTypes = m.getParameterTypes();
                    if (paramTypes.length == 2 && paramTypes[0] == String.class) {
                        if (paramTypes[1] == int.class || paramTypes[1] == Integer.class) {
                            startLoopMethod = m;
                            startLoopArgs = new Object[]{configJson, tunFd};
                            break;
                        } else if (paramTypes[1] == long.class || paramTypes[1] == Long.class) {
                            startLoopMethod = m;
                            startLoopArgs = new Object[]{configJson, (long) tunFd};
                            break;
                        }
                    } else if (paramTypes.length == 1 && paramTypes[0] == String.class) {
                        startLoopMethod = m;
                        startLoopArgs = new Object[]{configJson};
                    }
                }
            }

            // Only when no startLoop matched is a method named start tried: (String, any type)
            // receives the config and the int descriptor, (String) receives the config alone, and
            // the first match wins.
            if (startLoopMethod == null) {
                for (Method m : controllerMethods) {
                    if ("start".equals(m.getName())) {
                        Class<?>[] paramTypes = m.getParameterTypes();
                        if (paramTypes.length == 2 && paramTypes[0] == String.class) {
                            startLoopMethod = m;
                            startLoopArgs = new Object[]{configJson, tunFd};
                            break;
                        } else if (paramTypes.length == 1 && paramTypes[0] == String.class) {
                            startLoopMethod = m;
                            startLoopArgs = new Object[]{configJson};
                            break;
                        }
                    }
                }
            }

            if (startLoopMethod != null) {
                Log.i(TAG, "[DIAGNOSTIC] Invoking CoreController." + startLoopMethod.getName() + " with args count=" + (startLoopArgs != null ? startLoopArgs.length : 0) + ", tunFd=" + tunFd);

                Object nativeStartResult = null;
                // An exception thrown by the start method arrives wrapped in
                // InvocationTargetException, and its inner cause supplies the stored message;
                // other reflection failures from invoke go to the general catch.
                try {
                    nativeStartResult = startLoopMethod.invoke(controller, startLoopArgs);
                    Log.i(TAG, "[DIAGNOSTIC] native start result = " + nativeStartResult + " (returnType=" + startLoopMethod.getReturnType().getName() + ")");
                } catch (java.lang.reflect.InvocationTargetException ite) {
                    Throwable target = ite.getTargetException();
                    lastErrorMessage = "InvocationTargetException invoking " + startLoopMethod.getName() + ": " + (target != null ? target.getMessage() : ite.getMessage());
                    Log.e(TAG, "[DIAGNOSTIC] exception class=" + (target != null ? target.getClass().getName() : ite.getClass().getName()) + ", message=" + (target != null ? target.getMessage() : ite.getMessage()), target != null ? target : ite);
                    // stopCore clears the running flag and descriptor before false is returned.
                    stopCore();
                    return false;
                }

                // The controller is stored before getIsRunning is queried, so the failure paths
                // below that call stopCore can reach stopLoop on it.
                activeController = controller;

                // ПОСЛЕ native start вызываем getIsRunning() (с небольшой задержкой запуска, если результат false)
                Method getIsRunningMethod = controller.getClass().getMethod("getIsRunning");
                // getIsRunning is looked up by exact name; if it is absent, NoSuchMethodException
                // goes to the general catch, which stops the stored controller.
                Boolean isNativeRunning = (Boolean) getIsRunningMethod.invoke(controller);
                Log.i(TAG, "[DIAGNOSTIC] CoreController.getIsRunning() immediate check = " + isNativeRunning);

                // A null or false answer gets one retry after 250 ms, giving asynchronous startup
                // time to finish; the monitor stays held during the wait.
                if (isNativeRunning == null || !isNativeRunning) {
                    try {
                        Thread.sleep(250); // Даем нативному ядру 250мс на асинхронный запуск сетевых потоков
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that sleep cleared, so callers can still see
                        // it; the retry below then runs at once.
                        Thread.currentThread().interrupt();
                    }
                    isNativeRunning = (Boolean) getIsRunningMethod.invoke(controller);
                    Log.i(TAG, "[DIAGNOSTIC] CoreController.getIsRunning() after 250ms delay = " + isNativeRunning);
                }

                // Only a non-null true marks the bridge as running; a second false stops the
                // controller and records the start method's name and raw result.
                if (isNativeRunning != null && isNativeRunning) {
                    isRunning = true;
                    Log.i(TAG, "Xray native core is ACTIVE and RUNNING with tunFd=" + tunFd);
                    return true;
                } else {
                    lastErrorMessage = "XRAY_START_FAILED: CoreController.getIsRunning() is false after " + startLoopMethod.getName() + " (native result=" + nativeStartResult + ")";
                    Log.e(TAG, "[DIAGNOSTIC] " + lastErrorMessage);
                    stopCore();
                    return false;
                }
            } else {
                // With no compatible method nothing was started, so the controller is neither
                // stored nor stopped.
                lastErrorMessage = "CoreController does not contain a compatible startLoop or start method";
                Log.e(TAG, "[DIAGNOSTIC] " + lastErrorMessage);
                return false;
            }

        } catch (ClassNotFoundException e) {
            // Both Class.forName calls come before any controller exists, so there is nothing here
            // for stopCore to stop.
            lastErrorMessage = "Libv2ray JNI class not found: " + e.getMessage();
            Log.e(TAG, "[DIAGNOSTIC] exception class=" + e.getClass().getName() + ", message=" + e.getMessage(), e);
            isRunning = false;
            return false;
        } catch (Exception e) {
            // Covers file, reflection and cast failures; stopCore calls stopLoop only if the
            // controller was already stored above.
            lastErrorMessage = "XRAY_START_FAILED: " + e.getMessage();
            Log.e(TAG, "[DIAGNOSTIC] exception class=" + e.getClass().getName() + ", message=" + e.getMessage(), e);
            isRunning = false;
            stopCore();
            return false;
        }
    }

    /**
     * May be called when nothing is running, and then it only resets the flag and descriptor.
     * stopLoop errors are logged and the controller reference is dropped anyway, so a later start
     * never reuses it.
     */
    public synchronized void stopCore() {
        if (activeController != null) {
            try {
                Method stopLoopMethod = activeController.getClass().getMethod("stopLoop");
                stopLoopMethod.invoke(activeController);
                Log.i(TAG, "CoreController.stopLoop() executed");
            } catch (Exception e) {
                Log.w(TAG, "Error executing stopLoop: " + e.getMessage());
            }
            activeController = null;
        }

        isRunning = false;
        activeTunFd = -1;
    }
}
