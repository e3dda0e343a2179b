package com.adobe.fmdita.service;

/**
 * Removes old map exports on a daily schedule.
 */
public interface ExportDitamapPurgeService {
}
