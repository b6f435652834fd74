package com.cyveren.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyveren.bean.UserBean;
import com.cyveren.lib.net.Param;
import com.cyveren.webapi.json.WebAPIException;

import org.junit.Test;

public class BeanParsingTest {

	@Test
	public void successFillsFieldsByNameAndFailRaisesTheServersMessage() throws Exception {
		UserBean user = new UserBean();
		// The string "12" must fill the int point, and "unknown", which UserBean has no field for,
		// must be skipped without error.
		user.parse("{\"state\":\"success\",\"result\":{\"nick\":\"阿良\",\"verified\":1,\"point\":\"12\",\"unknown\":5}}");
		assertEquals("阿良", user.nick);
		assertEquals(1, user.verified);
		assertEquals(12, user.point);
		// A field the result leaves out keeps its default.
		assertEquals(0, user.recipes_count);
		try {
			new UserBean().parse("{\"state\":\"fail\",\"result\":\"密码错误\"}");
			fail();
		} catch (WebAPIException e) {
			assertEquals("密码错误", e.getMessage());
		}
		try {
			// A value that can't be converted fails the whole parse with the generic message.
			new UserBean().parse("{\"state\":\"success\",\"result\":{\"point\":\"many\"}}");
			fail();
		} catch (WebAPIException e) {
			assertEquals("解析数据失败", e.getMessage());
		}
	}

	@Test
	public void paramKeepsOrderSortsOnRequestAndRemovesByName() {
		Param p = new Param().append("b", "2").append("a", "1").append("c", "3");
		p.remove("c");
		assertEquals("b=2&a=1", p.toString());
		assertEquals("a=1&b=2", p.toAscString());
		assertEquals("1", p.toMap().get("a"));
	}
}
