package com.adobe.fmdita.common;

public class TopicReviewData {

    public String [] inReviewTopics;

    // this is a list of the Indentifiers corresponding to in review topics.
    public String[] inReviewIndices;
}
