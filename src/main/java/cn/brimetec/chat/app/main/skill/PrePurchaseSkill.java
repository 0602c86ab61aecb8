/*
 * Serves the prepurchase domain: run maps a request's fields onto one PersonalDataGateway list
 * query, and the four static entry points route each protocol through PersonalSkillSuite.handle
 * under the key "prepurchase".
 */
package cn.brimetec.chat.app.main.skill;

import org.json.JSONObject;

/** pd.prepurchase：预购清单 / 临近计划 / 分类预算 / 检索。 */
public final class PrePurchaseSkill implements PersonalSkillSuite.Skill {
    @Override public String code() { return "pd.prepurchase"; }
    @Override public JSONObject run(String action, JSONObject p) throws Exception {
        if (p == null) p = new JSONObject();
        // keyword wins over query; with neither, the search term is empty.
        String kw = PersonalSkillSuite.opt(p, "keyword", PersonalSkillSuite.opt(p, "query", ""));
        String category = PersonalSkillSuite.opt(p, "category", "");
        PersonalDataGateway gw = new PersonalDataGateway(PersonalSkillSuite.appContext());
        // Only the action "upcoming" turns on the upcoming flag; paging and date bounds come from
        // the shared PersonalDataGateway parsers.
        return gw.prePurchaseList(action, kw, category, "upcoming".equals(action),
                PersonalDataGateway.limitOf(p), PersonalDataGateway.offsetOf(p),
                PersonalDataGateway.fromOf(p), PersonalDataGateway.toOf(p));
    }

    public static String index() { return PersonalSkillSuite.handle("prepurchase", "", null); }
    public static String mcp(String body) { return PersonalSkillSuite.handle("prepurchase", "mcp", body); }
    public static String a2a(String body) { return PersonalSkillSuite.handle("prepurchase", "a2a", body); }
    public static String rest(String body) { return PersonalSkillSuite.handle("prepurchase", "rest", body); }
}
