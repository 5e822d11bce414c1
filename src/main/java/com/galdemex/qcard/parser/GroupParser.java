/*
 * Parses JSON lists into a Group by handing each element to a sub-parser given at construction.
 * The JSONArray entry point parses the array directly. The JSONObject entry point first reads
 * state, total and list_top_count, then parses its "data" array the same way. Both entry points
 * share the private element loop, which calls the sub-parser's object or array form depending on
 * each element.
 */
package com.galdemex.qcard.parser;

import com.galdemex.qcard.domain.Group;
import com.galdemex.qcard.domain.QType;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: GroupParser
 * @Description: 对象组集合获取解析器
 */
public class GroupParser<T extends QType> extends AbstractParser<Group<T>> {

	/**
	 * Parser for the element type, used by both entry points for every element.
	 */
	private Parser<? extends QType> mSubParser;

	public GroupParser(Parser<? extends QType> subParser) {
		mSubParser = subParser;
	}

	@Override
	public Group parse(JSONArray jsonArray) throws JSONException {
		// 初始化实例
		Group<QType> group = new Group<QType>();
		parse(group, jsonArray);
		return group;
	}

	@Override
	public Group parse(JSONObject json) throws JSONException {
		// 初始化实例
		Group<QType> group = new Group<QType>();

		// The state, total and top-count checks use json.has rather than the current key, so they
		// run again for every key. Only the "data" branch depends on the key, so the data is
		// parsed once.
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			try {
				String key = it.next();
				if (json.has("state")) {
					boolean state = json.getBoolean("state");
					group.setState(state);
					// State is checked at the start of the first iteration, before any key is
					// examined, so a false state always returns a group with no items.
					if (!state) {
						return group;
					}
				}

				if (json.has("total")) {
					group.setTotal(json.getInt("total"));
				}

				if (json.has("list_top_count")) {
					group.setTopCount(json.getInt("list_top_count"));
				}

				if (key.equals("data")) {
					parse(group, json.getJSONArray("data"));
				}
			} catch (JSONException e) {
				// Any JSONException raised inside the loop, including those from the sub-parser,
				// is replaced by this generic message without the original cause.
				throw new JSONException("Could not parse data.");
			}
		}
		return group;

	}

	private void parse(Group<QType> group, JSONArray jsonArray)
			throws JSONException {
		int len = jsonArray.length();
		for (int i = 0; i < len; i++) {
			QType item;
			// An element that is neither a JSONArray nor a JSONObject, such as a bare number or
			// string, fails with ClassCastException at the cast.
			Object element = jsonArray.get(i);
			if (element instanceof JSONArray) {
				// The sub-parser's array form returns a Group, so a nested array becomes a nested
				// Group item.
				item = mSubParser.parse((JSONArray) element);
			} else {
				item = mSubParser.parse((JSONObject) element);
			}
			group.add(item);
		}
	}

}
