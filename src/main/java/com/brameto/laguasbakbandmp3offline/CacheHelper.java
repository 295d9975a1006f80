package com.brameto.laguasbakbandmp3offline;

// Type of Audio615376's cacheHelper field, which is only ever cleared
final class CacheHelper {
}
