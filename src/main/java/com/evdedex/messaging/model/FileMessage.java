package com.evdedex.messaging.model;

/**
 * The file a message row carries (preview, local path, load status).
 */
public class FileMessage {
}
