/*
 * Turns a request body for one of three protocols into a JSON string reply. Each route builds an
 * args object, checks it with PersonalSkillSuite.authOk and calls PersonalSkillSuite.execute with
 * its protocol name. REST and A2A run the domain they are given, while MCP takes the domain from
 * the tool name in tools/call. The two JSON-RPC routes share parse, rpcResult and rpcError, and
 * wrap execute's result in a text part made by summaryOf, plus the raw object.
 */
package cn.brimetec.chat.app.main.skill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The three protocols of {@link PersonalSkillSuite#handle}: REST (the body is the args), MCP and
 * A2A (JSON-RPC 2.0), plus the capability index. Every call that reaches execute passes authOk
 * first.
 */
final class PersonalSkillProtocols {

    static final String MCP_PROTOCOL_VERSION = "2024-11-05";
    static final String SERVER_NAME = "personal-skill-suite";

    /**
     * Standard JSON-RPC 2.0 error codes; -32001 falls in the range the protocol leaves to servers,
     * and is used here when authOk fails.
     */
    private static final int PARSE_ERROR = -32700;
    private static final int INVALID_PARAMS = -32602;
    private static final int METHOD_NOT_FOUND = -32601;
    private static final int UNAUTHORIZED = -32001;

    private PersonalSkillProtocols() {
    }

    // ===== 能力索引 =====

    static String index(String domain) {
        // Lists one entry per domain from domainsFor, so an empty or unknown key yields the whole
        // catalogue; ok is set to true unconditionally, since nothing here can fail.
        JSONObject o = new JSONObject();
        PersonalSkillSuite.put(o, "ok", true);
        PersonalSkillSuite.put(o, "version", PersonalSkillSuite.VERSION);
        JSONArray arr = new JSONArray();
        for (PersonalSkillSuite.Domain d : domainsFor(domain)) arr.put(describe(d));
        PersonalSkillSuite.put(o, "domains", arr);
        return o.toString();
    }

    private static JSONObject describe(PersonalSkillSuite.Domain d) {
        JSONObject o = new JSONObject();
        PersonalSkillSuite.put(o, "key", d.key);
        PersonalSkillSuite.put(o, "code", d.code);
        PersonalSkillSuite.put(o, "name", d.name);
        PersonalSkillSuite.put(o, "tagline", d.tagline);
        PersonalSkillSuite.put(o, "default_action", d.defaultAction);
        JSONArray actions = new JSONArray();
        // Actions follow the key order of the domain's actions map, so the listed order is
        // whatever that map gives.
        for (String id : d.actions.keySet()) {
            JSONObject a = new JSONObject();
            PersonalSkillSuite.put(a, "id", id);
            PersonalSkillSuite.put(a, "label", d.actions.get(id).label);
            actions.put(a);
        }
        PersonalSkillSuite.put(o, "actions", actions);
        // Every domain advertises all three protocols; this list is fixed, not read from the
        // domain.
        PersonalSkillSuite.put(o, "protocols", new JSONArray().put("rest").put("mcp").put("a2a"));
        return o;
    }

    /** The named domain, or every domain when the key is empty or unknown. */
    private static List<PersonalSkillSuite.Domain> domainsFor(String key) {
        PersonalSkillSuite.Domain d = key == null ? null : PersonalSkillSuite.domain(key);
        if (d != null) return Collections.singletonList(d);
        List<PersonalSkillSuite.Domain> all = new ArrayList<>();
        for (String k : PersonalSkillSuite.domainKeys()) all.add(PersonalSkillSuite.domain(k));
        return all;
    }

    // ===== REST =====

    static String rest(String domain, String body) {
        JSONObject args;
        try {
            // An empty or blank body becomes empty args rather than a parse error, so a call with
            // no body still goes to authOk, which then decides with no fields present.
            args = body == null || body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (Exception e) {
            return PersonalSkillSuite.error("请求体不是合法 JSON").toString();
        }
        if (!PersonalSkillSuite.authOk(args)) return PersonalSkillSuite.error("鉴权失败：token 无效").toString();
        return PersonalSkillSuite.execute(domain, args, "rest", null).toString();
    }

    // ===== MCP（JSON-RPC 2.0） =====

    static String mcp(String domain, String body) {
        JSONObject req = parse(body);
        // Without a parsed request the id is unknown, so the error goes out with a null id.
        if (req == null) return rpcError(null, PARSE_ERROR, "Parse error");
        Object id = req.opt("id");
        JSONObject params = req.optJSONObject("params");
        // Missing params become an empty object, so the branches below can read from it without
        // null checks.
        if (params == null) params = new JSONObject();
        String method = PersonalSkillSuite.opt(req, "method", "");
        JSONObject result = new JSONObject();
        if ("initialize".equals(method)) {
            PersonalSkillSuite.put(result, "protocolVersion", MCP_PROTOCOL_VERSION);
            JSONObject server = new JSONObject();
            PersonalSkillSuite.put(server, "name", SERVER_NAME);
            PersonalSkillSuite.put(server, "version", PersonalSkillSuite.VERSION);
            PersonalSkillSuite.put(result, "serverInfo", server);
            JSONObject caps = new JSONObject();
            PersonalSkillSuite.put(caps, "tools", new JSONObject());
            PersonalSkillSuite.put(result, "capabilities", caps);
        } else if ("tools/list".equals(method)) {
            JSONArray tools = new JSONArray();
            for (PersonalSkillSuite.Domain d : domainsFor(domain)) {
                JSONObject t = new JSONObject();
                // The tool name is the domain code, which tools/call maps back to a key through
                // domainOf.
                PersonalSkillSuite.put(t, "name", d.code);
                PersonalSkillSuite.put(t, "description", d.name + "：" + d.tagline);
                PersonalSkillSuite.put(t, "inputSchema", inputSchema(d));
                tools.put(t);
            }
            PersonalSkillSuite.put(result, "tools", tools);
        } else if ("tools/call".equals(method)) {
            // tools/call ignores the domain this route was opened on; the tool name alone picks
            // what runs.
            String name = PersonalSkillSuite.opt(params, "name", "");
            // A name is first read as a domain code; failing that, a plain domain key is accepted,
            // so either the listed tool name or the key reaches the same domain.
            String key = PersonalSkillSuite.domainOf(name);
            if (key == null && PersonalSkillSuite.domain(name) != null) key = name;
            // Unknown names are an invalid-params error, not method-not-found.
            if (key == null) return rpcError(id, INVALID_PARAMS, "Unknown tool: " + name);
            JSONObject args = params.optJSONObject("arguments");
            if (args == null) args = new JSONObject();
            // authOk is given only the arguments object, so the token has to travel inside
            // arguments.
            if (!PersonalSkillSuite.authOk(args)) return rpcError(id, UNAUTHORIZED, "Unauthorized: invalid token");
            JSONObject res = PersonalSkillSuite.execute(key, args, "mcp", null);
            JSONObject text = new JSONObject();
            PersonalSkillSuite.put(text, "type", "text");
            PersonalSkillSuite.put(text, "text", summaryOf(res));
            PersonalSkillSuite.put(result, "content", new JSONArray().put(text));
            PersonalSkillSuite.put(result, "structuredContent", res);
            // A failed execution still comes back as a JSON-RPC result, with isError set from ok
            // (a missing ok counts as failure), rather than as an error envelope.
            PersonalSkillSuite.put(result, "isError", !res.optBoolean("ok", false));
        } else {
            return rpcError(id, METHOD_NOT_FOUND, "Method not found: " + method);
        }
        return rpcResult(id, result);
    }

    private static JSONObject inputSchema(PersonalSkillSuite.Domain d) {
        JSONObject props = new JSONObject();
        JSONObject action = new JSONObject();
        PersonalSkillSuite.put(action, "type", "string");
        // The action property's enum lists every action id of the domain; no field is marked
        // required.
        PersonalSkillSuite.put(action, "enum", new JSONArray(d.actions.keySet()));
        PersonalSkillSuite.put(props, "action", action);
        JSONObject schema = new JSONObject();
        PersonalSkillSuite.put(schema, "type", "object");
        PersonalSkillSuite.put(schema, "properties", props);
        return schema;
    }

    // ===== A2A（JSON-RPC 2.0 message/send） =====

    static String a2a(String domain, String body) {
        JSONObject req = parse(body);
        if (req == null) return rpcError(null, PARSE_ERROR, "Parse error");
        Object id = req.opt("id");
        String method = PersonalSkillSuite.opt(req, "method", "");
        // Only message/send is served; any other method, including an empty one, is
        // method-not-found.
        if (!"message/send".equals(method)) return rpcError(id, METHOD_NOT_FOUND, "Method not found: " + method);
        JSONObject params = req.optJSONObject("params");
        JSONObject message = params == null ? null : params.optJSONObject("message");
        if (message == null) return rpcError(id, INVALID_PARAMS, "Invalid params: message is required");

        JSONObject args = new JSONObject();
        StringBuilder input = new StringBuilder();
        JSONArray parts = message.optJSONArray("parts");
        // For parts [text "a", data {x:1}, text "b"], input becomes "a b" and x is merged into
        // args.
        for (int i = 0; parts != null && i < parts.length(); i++) {
            JSONObject part = parts.optJSONObject(i);
            if (part == null) continue;
            // kind is read first and type is the fallback, so parts using either field name are
            // understood; parts of any other kind are ignored.
            String kind = PersonalSkillSuite.opt(part, "kind", PersonalSkillSuite.opt(part, "type", ""));
            if ("text".equals(kind)) {
                if (input.length() > 0) input.append(' ');
                input.append(PersonalSkillSuite.opt(part, "text", ""));
            } else if ("data".equals(kind)) {
                PersonalSkillSuite.putAll(args, part.optJSONObject("data"));
            }
        }
        // input is set only when some text part had content, so a data-only message leaves it
        // absent.
        if (input.length() > 0) PersonalSkillSuite.put(args, "input", input.toString());
        // The check runs on the merged args, so a token sent inside a data part is what authOk
        // sees.
        if (!PersonalSkillSuite.authOk(args)) return rpcError(id, UNAUTHORIZED, "Unauthorized: invalid token");

        // The caller's messageId goes to execute; the reply below gets a fresh random one instead.
        JSONObject res = PersonalSkillSuite.execute(domain, args, "a2a",
                PersonalSkillSuite.opt(message, "messageId", ""));
        JSONObject text = new JSONObject();
        PersonalSkillSuite.put(text, "kind", "text");
        PersonalSkillSuite.put(text, "text", summaryOf(res));
        JSONObject data = new JSONObject();
        PersonalSkillSuite.put(data, "kind", "data");
        PersonalSkillSuite.put(data, "data", res);
        JSONObject reply = new JSONObject();
        PersonalSkillSuite.put(reply, "kind", "message");
        PersonalSkillSuite.put(reply, "role", "agent");
        PersonalSkillSuite.put(reply, "messageId", UUID.randomUUID().toString());
        PersonalSkillSuite.put(reply, "parts", new JSONArray().put(text).put(data));
        return rpcResult(id, reply);
    }

    // ===== JSON-RPC =====

    /** The JSON-RPC request, or null when the body is not JSON. */
    private static JSONObject parse(String body) {
        try {
            // A null body is parsed as an empty string, which JSONObject rejects, so it ends as a
            // parse error like any non-JSON text.
            return new JSONObject(body == null ? "" : body);
        } catch (Exception e) {
            return null;
        }
    }

    private static String summaryOf(JSONObject res) {
        String s = res.optString("summary", "");
        // Uses summary, or error when summary is missing or empty, or an empty string when both
        // are absent.
        return s.isEmpty() ? res.optString("error", "") : s;
    }

    private static String rpcResult(Object id, JSONObject result) {
        JSONObject o = new JSONObject();
        PersonalSkillSuite.put(o, "jsonrpc", "2.0");
        PersonalSkillSuite.put(o, "id", id);
        PersonalSkillSuite.put(o, "result", result);
        return o.toString();
    }

    private static String rpcError(Object id, int code, String message) {
        JSONObject err = new JSONObject();
        PersonalSkillSuite.put(err, "code", code);
        PersonalSkillSuite.put(err, "message", message);
        JSONObject o = new JSONObject();
        PersonalSkillSuite.put(o, "jsonrpc", "2.0");
        PersonalSkillSuite.put(o, "id", id);
        PersonalSkillSuite.put(o, "error", err);
        return o.toString();
    }
}
