/*
 * Knowledge skill registered under the code pd.knowledge. run sends the price and detail actions
 * to their own gateway queries and any other action to a keyword list with paging. The static
 * entry points dispatch through PersonalSkillSuite.handle under knowledge.
 */
package cn.brimetec.chat.app.main.skill;

import org.json.JSONObject;

/** pd.knowledge：知识列表 / 价格查询 / 详情。 */
public final class KnowledgeSkill implements PersonalSkillSuite.Skill {
    @Override public String code() { return "pd.knowledge"; }
    @Override public JSONObject run(String action, JSONObject p) throws Exception {
        if (p == null) p = new JSONObject();
        PersonalDataGateway gw = new PersonalDataGateway(PersonalSkillSuite.appContext());
        if ("price".equals(action)) {
            // hash and contents default to empty strings when absent.
            return gw.knowledgePrice(PersonalSkillSuite.opt(p, "hash", ""),
                    PersonalSkillSuite.opt(p, "contents", ""));
        }
        if ("detail".equals(action)) {
            // id stays 0 when it is missing, and also when optLong throws.
            long id = 0; try { id = p.optLong("id", 0); } catch (Throwable ignore) {}
            return gw.knowledgeDetail(id, PersonalSkillSuite.opt(p, "hash", ""));
        }
        // keyword wins over query, and when neither is set the list is queried with an empty
        // string.
        String kw = PersonalSkillSuite.opt(p, "keyword", PersonalSkillSuite.opt(p, "query", ""));
        return gw.knowledgeList(kw,
                PersonalDataGateway.limitOf(p), PersonalDataGateway.offsetOf(p));
    }

    public static String index() { return PersonalSkillSuite.handle("knowledge", "", null); }
    public static String mcp(String body) { return PersonalSkillSuite.handle("knowledge", "mcp", body); }
    public static String a2a(String body) { return PersonalSkillSuite.handle("knowledge", "a2a", body); }
    public static String rest(String body) { return PersonalSkillSuite.handle("knowledge", "rest", body); }
}
