package org.renrelix.querybuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SelectBuilderTest {

	@Test
	void repeatedSelectGivesOneColumnOneTableAndEveryConditionInOrder() {
		// the calls of the window's search: one chain per word, one more for the category
		SelectBuilder qry = new SelectBuilder();
		for (String word : new String[] { "a", "b" })
			qry.select("*").from("nyaa").where().and("nyaa.name like '%" + word + "%'");
		qry.select("*").from("nyaa").where().and("nyaa.category='1_32'");

		assertEquals("SELECT * FROM nyaa WHERE nyaa.name like '%a%' AND nyaa.name like '%b%'"
				+ " AND nyaa.category='1_32'", qry.toSql());
	}
}
