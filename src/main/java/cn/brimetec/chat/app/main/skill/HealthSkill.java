/*
 * Health skill registered under the code pd.health. run chooses a profile, metrics or trend query
 * on the gateway according to action. The static entry points dispatch through
 * PersonalSkillSuite.handle under health.
 */
package cn.brimetec.chat.app.main.skill;

import org.json.JSONObject;

/** pd.health：健康档案 + 指标 + 趋势。 */
public final class HealthSkill implements PersonalSkillSuite.Skill {
    @Override public String code() { return "pd.health"; }
    @Override public JSONObject run(String action, JSONObject p) throws Exception {
        if (p == null) p = new JSONObject();
        PersonalDataGateway gw = new PersonalDataGateway(PersonalSkillSuite.appContext());
        // Only metrics and trend are matched by name; any other action, including null, falls
        // through to the profile.
        if ("metrics".equals(action)) return gw.healthMetrics();
        // The trend window is 7 days when days is absent.
        if ("trend".equals(action)) return gw.healthTrend(p.optInt("days", 7));
        return gw.healthProfile();
    }

    public static String index() { return PersonalSkillSuite.handle("health", "", null); }
    public static String mcp(String body) { return PersonalSkillSuite.handle("health", "mcp", body); }
    public static String a2a(String body) { return PersonalSkillSuite.handle("health", "a2a", body); }
    public static String rest(String body) { return PersonalSkillSuite.handle("health", "rest", body); }
}
