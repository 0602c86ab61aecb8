/*
 * Consumption-query skill registered under the code pd.consume. run reads a search keyword plus
 * the paging and date-range parameters and passes them to PersonalDataGateway.moments. The static
 * index, mcp, a2a and rest methods dispatch through PersonalSkillSuite.handle under consume.
 */
package cn.brimetec.chat.app.main.skill;

import org.json.JSONObject;

/** pd.consume：消费查询，支持关键字。 */
public final class ConsumeSkill implements PersonalSkillSuite.Skill {
    @Override public String code() { return "pd.consume"; }
    @Override public JSONObject run(String action, JSONObject p) throws Exception {
        // A null parameter object becomes an empty one, so the lookups below use their defaults.
        if (p == null) p = new JSONObject();
        // keyword wins over query, and when neither is set the keyword is an empty string.
        String kw = PersonalSkillSuite.opt(p, "keyword", PersonalSkillSuite.opt(p, "query", ""));
        PersonalDataGateway gw = new PersonalDataGateway(PersonalSkillSuite.appContext());
        // Passing true here is the only difference from ConsumeBehaviorSkill, which calls gw.moments
        // with false.
        return gw.moments(true, action, kw,
                PersonalDataGateway.limitOf(p), PersonalDataGateway.offsetOf(p),
                PersonalDataGateway.fromOf(p), PersonalDataGateway.toOf(p));
    }

    /**
     * index passes an empty protocol and a null body.
     */
    public static String index() { return PersonalSkillSuite.handle("consume", "", null); }
    public static String mcp(String body) { return PersonalSkillSuite.handle("consume", "mcp", body); }
    public static String a2a(String body) { return PersonalSkillSuite.handle("consume", "a2a", body); }
    public static String rest(String body) { return PersonalSkillSuite.handle("consume", "rest", body); }
}
