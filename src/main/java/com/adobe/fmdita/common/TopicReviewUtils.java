package com.adobe.fmdita.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicReviewUtils {
	/**
	 * Find out which topic are in review
	 *
	 * @param orgTopics list of topics being published
	 * @param strVersionJSON version info from client
	 * @return info on topics in review. Both topics and their indices are returned
	 */
	public static TopicReviewData getInReviewTopics(String[] orgTopics, String strVersionJSON)
	{
		// Both lists grow together, so inReviewTopics[k] and inReviewIndices[k] always describe
		// the same topic; indices are positions in orgTopics, kept as strings.
		List<String> reviewTopics = new ArrayList<String>();
		List<String> reviewIndices = new ArrayList<String>();
		try {
			JSONArray versionJSON = new JSONArray(strVersionJSON);
			for (int i = 0; i < orgTopics.length; i++) {
				String topic = orgTopics[i];
				if (isInReview(topic, versionJSON)) {
					reviewTopics.add(topic);
					reviewIndices.add(Integer.toString(i));
				}
			}
		} catch (JSONException e) {
			// if there is an error, no topic in review
		}

		TopicReviewData data = new TopicReviewData();
		data.inReviewTopics = reviewTopics.toArray(new String[0]);
		data.inReviewIndices = reviewIndices.toArray(new String[0]);
		return data;
	}

	public static boolean isInReview(String path, JSONArray versionJSON)
	{
		for (int i = 0; i < versionJSON.length(); i++) {
			try {
				// Entries that are not objects are skipped rather than failing the whole search.
				JSONObject info = versionJSON.getJSONObject(i);
				if (info != null && matchVersionInfo(path, info)) {
					return true;
				}
			} catch (Exception e) {
				continue;
			}
		}

		return false;
	}

	/**
	 * Matches only when "path" equals exactly and "review" is true; a missing or non-boolean key
	 * counts as no match.
	 */
	public static boolean matchVersionInfo(String path, JSONObject info)
	{
		try {
			String versionPath = info.getString("path");
			boolean bReview = info.getBoolean("review");
			if (versionPath.equals(path) && bReview) {
				return true;
			}
		} catch (JSONException e) {
			return false;
		}

		return false;
	}

	/**
	 * Uses the first entry that is in review for the path; returns "" when there is none or it has
	 * no "reviewers" array.
	 */
	public static String getReviewers(String path, JSONArray json)
	{
		String strReviewerString = "";

		JSONObject versionObj = findVersionEntry(path, json);
		if (versionObj != null) {
			try {
				JSONArray reviewers = versionObj.getJSONArray("reviewers");
				if (reviewers != null) {
					strReviewerString = convertReviewerString(reviewers);
				}
			} catch (JSONException e) {
				// nothing to do, return the default string
			}
		}

		return strReviewerString;
	}

	/**
	 * Joins reviewers with ", "; for ["a","b","c"] the result is "a, b, c". An empty array gives
	 * "".
	 */
	public static String convertReviewerString(JSONArray reviewers)
	{
		String strReviewers = "";
		int i = 0;
		// Stops before the last element so no trailing separator is added after it.
		for (i = 0; i < reviewers.length() - 1; i++) {
			try {
				// A non-string entry among the first ones is skipped, together with its separator.
				strReviewers += reviewers.getString(i);
				strReviewers += ", ";
			} catch (JSONException e) {
				// if any error occurs, there are be insufficient info, no need to add this reviewer
			}
		}
		// After the loop i is length-1, so this appends the last reviewer; with an empty array i
		// is 0 and the check fails.
		if (i < reviewers.length()) {
			try {
				// If the last entry is not a string, the result keeps a trailing ", ".
				strReviewers += reviewers.getString(i);
			} catch (JSONException e) {
				// if any error occurs, there is no info, no need to add this reviewer
			}
		}
		return strReviewers;
	}

	public static JSONObject findVersionEntry(String path, JSONArray json)
	{
		for (int i = 0; i < json.length(); i++) {
			try {
				JSONObject info = json.getJSONObject(i);
				if (info != null && matchVersionInfo(path, info)) {
					return info;
				}
			} catch (Exception e) {
				continue;
			}
		}

		return null;
	}
}
