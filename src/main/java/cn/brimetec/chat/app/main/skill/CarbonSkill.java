/*
 * Carbon-footprint skill registered under the code pd.carbon. run normalizes the request
 * parameters and forwards them to PersonalDataGateway.carbon. The static entry points send index,
 * mcp, a2a and rest requests through PersonalSkillSuite.handle under the key carbon.
 */
package cn.brimetec.chat.app.main.skill;

import org.json.JSONObject;

/** pd.carbon：碳足迹；scene 缺省取 type；days 缺省 7。 */
public final class CarbonSkill implements PersonalSkillSuite.Skill {
    @Override public String code() { return "pd.carbon"; }
    @Override public JSONObject run(String action, JSONObject p) throws Exception {
        // A null parameter object becomes an empty one, so every lookup below falls back to its
        // default.
        if (p == null) p = new JSONObject();
        // scene is taken first, then type, then an empty string; for example {"type":"bus"} gives
        // the scene "bus".
        String scene = PersonalSkillSuite.opt(p, "scene", PersonalSkillSuite.opt(p, "type", ""));
        PersonalDataGateway gw = new PersonalDataGateway(PersonalSkillSuite.appContext());
        // The window is 7 days when days is absent.
        return gw.carbon(action, scene, p.optInt("days", 7),
                PersonalDataGateway.limitOf(p), PersonalDataGateway.offsetOf(p),
                PersonalDataGateway.fromOf(p), PersonalDataGateway.toOf(p));
    }

    public static String index() { return PersonalSkillSuite.handle("carbon", "", null); }
    public static String mcp(String body) { return PersonalSkillSuite.handle("carbon", "mcp", body); }
    public static String a2a(String body) { return PersonalSkillSuite.handle("carbon", "a2a", body); }
    public static String rest(String body) { return PersonalSkillSuite.handle("carbon", "rest", body); }
}
