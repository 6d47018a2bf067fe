package com.evdedex.infra.utils;

/**
 * The preview of a link (kept per URL by LinkPreviewLruCache); the cache reads nothing from it.
 */
public class SourceContent {
}
