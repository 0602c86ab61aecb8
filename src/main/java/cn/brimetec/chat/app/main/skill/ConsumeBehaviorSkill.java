/*
 * Consumption-behavior skill registered under the code pd.consume_behavior. run reads a search
 * keyword plus the paging and date-range parameters and passes them to
 * PersonalDataGateway.moments. The static index, mcp, a2a and rest methods dispatch through
 * PersonalSkillSuite.handle under consume_behavior.
 */
package cn.brimetec.chat.app.main.skill;

import org.json.JSONObject;

/** pd.consume_behavior：消费行为查询，支持关键字。 */
public final class ConsumeBehaviorSkill implements PersonalSkillSuite.Skill {
    @Override public String code() { return "pd.consume_behavior"; }
    @Override public JSONObject run(String action, JSONObject p) throws Exception {
        // A null parameter object becomes an empty one, so the lookups below use their defaults.
        if (p == null) p = new JSONObject();
        // keyword wins over query, and when neither is set the keyword is an empty string.
        String kw = PersonalSkillSuite.opt(p, "keyword", PersonalSkillSuite.opt(p, "query", ""));
        // A new gateway is built for each call from the application context.
        PersonalDataGateway gw = new PersonalDataGateway(PersonalSkillSuite.appContext());
        // Shares gw.moments with ConsumeSkill; passing false instead of true is the only difference
        // between the two skills.
        return gw.moments(false, action, kw,
                PersonalDataGateway.limitOf(p), PersonalDataGateway.offsetOf(p),
                PersonalDataGateway.fromOf(p), PersonalDataGateway.toOf(p));
    }

    /**
     * index passes an empty protocol and a null body.
     */
    public static String index() { return PersonalSkillSuite.handle("consume_behavior", "", null); }
    public static String mcp(String body) { return PersonalSkillSuite.handle("consume_behavior", "mcp", body); }
    public static String a2a(String body) { return PersonalSkillSuite.handle("consume_behavior", "a2a", body); }
    public static String rest(String body) { return PersonalSkillSuite.handle("consume_behavior", "rest", body); }
}
