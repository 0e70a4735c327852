package com.obralia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XrayJniBridgeTest {

    /** The vless outbound of the config made from the URL. */
    private static JSONObject outbound(String vlessUrl) throws Exception {
        JSONObject config = new JSONObject(XrayJniBridge.parseVlessToConfigJson(vlessUrl, "/files"));
        // Only outbounds[0] is looked at, so these tests expect the vless outbound to come first.
        return config.getJSONArray("outbounds").getJSONObject(0);
    }

    private static JSONObject server(JSONObject outbound) throws Exception {
        return outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
    }

    @Test
    public void defaultsAreRealityOverTcpOnPort443() throws Exception {
        // This URL has no port and no query. The port becomes 443, the network tcp with
        // tcpSettings present, and security reality. The reality serverName becomes the URL's
        // host, with a chrome fingerprint.
        JSONObject outbound = outbound("vless://u-1@vpn.example.com");
        JSONObject server = server(outbound);
        assertEquals("vpn.example.com", server.getString("address"));
        assertEquals(443, server.getInt("port"));
        JSONObject user = server.getJSONArray("users").getJSONObject(0);
        // The part before @ becomes the user id. Encryption defaults to none, and no flow key is
        // written when the URL gives none.
        assertEquals("u-1", user.getString("id"));
        assertEquals("none", user.getString("encryption"));
        assertFalse(user.has("flow"));
        JSONObject stream = outbound.getJSONObject("streamSettings");
        assertEquals("tcp", stream.getString("network"));
        assertTrue(stream.has("tcpSettings"));
        assertEquals("reality", stream.getString("security"));
        JSONObject reality = stream.getJSONObject("realitySettings");
        assertEquals("vpn.example.com", reality.getString("serverName"));
        assertEquals("chrome", reality.getString("fingerprint"));
    }

    @Test
    public void queryKeysAndTheirAliasesAreRead() throws Exception {
        // Both URLs mean the same thing with different keys: sni or serverName, pbk or publicKey,
        // sid or shortId, fp or FP, type or network, flow or Flow. The second URL leaves out
        // encryption.
        String[] urls = {
            "vless://u-1@vpn.example.com:8443?sni=front.example&pbk=PK&sid=ab&fp=firefox&type=xhttp&mode=packet-up"
                    + "&path=%2Fup&flow=xtls-rprx-vision&encryption=none",
            "vless://u-1@vpn.example.com:8443?serverName=front.example&publicKey=PK&shortId=ab&FP=firefox"
                    + "&network=xhttp&mode=packet-up&path=%2Fup&Flow=xtls-rprx-vision",
        };
        for (String url : urls) {
            JSONObject outbound = outbound(url);
            // The explicit port, 8443, replaces the default of 443.
            assertEquals(8443, server(outbound).getInt("port"));
            assertEquals("xtls-rprx-vision", server(outbound).getJSONArray("users").getJSONObject(0).getString("flow"));
            JSONObject stream = outbound.getJSONObject("streamSettings");
            assertEquals("xhttp", stream.getString("network"));
            // Choosing xhttp drops tcpSettings and puts mode and path into xhttpSettings. %2Fup
            // arrives decoded as /up.
            assertFalse(stream.has("tcpSettings"));
            assertEquals("packet-up", stream.getJSONObject("xhttpSettings").getString("mode"));
            assertEquals("/up", stream.getJSONObject("xhttpSettings").getString("path"));
            JSONObject reality = stream.getJSONObject("realitySettings");
            // An sni or serverName key replaces the host as the reality serverName.
            assertEquals("front.example", reality.getString("serverName"));
            assertEquals("PK", reality.getString("publicKey"));
            assertEquals("ab", reality.getString("shortId"));
            assertEquals("firefox", reality.getString("fingerprint"));
        }

        // security=tls replaces reality, and then no realitySettings object is written.
        JSONObject tls = outbound("vless://u-1@vpn.example.com?security=tls").getJSONObject("streamSettings");
        assertEquals("tls", tls.getString("security"));
        assertFalse(tls.has("realitySettings"));
    }

    @Test
    public void unusableUrlsAreRefused() {
        // Each row pairs an input with the exact message expected. The VPN_CONFIG_MISSING prefix
        // is the one TunnelTest sees reach the page.
        String[][] cases = {
            {null, "VPN_CONFIG_MISSING: VLESS URL is null or empty"},
            {"  ", "VPN_CONFIG_MISSING: VLESS URL is null or empty"},
            {"vmess://u-1@vpn.example.com", "VPN_CONFIG_MISSING: Invalid protocol scheme (expected vless://)"},
            {"vless://vpn.example.com:443", "VPN_CONFIG_MISSING: User UUID is missing in VLESS profile"},
        };
        for (String[] c : cases) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> XrayJniBridge.parseVlessToConfigJson(c[0], "/files"));
            assertEquals(c[1], e.getMessage());
        }
    }
}
