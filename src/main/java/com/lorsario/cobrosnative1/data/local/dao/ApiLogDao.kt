package com.lorsario.cobrosnative1.data.local.dao

/**
 * What NetworkLogger.init takes to store call logs; its init and log keep nothing yet, so no
 * query is declared here.
 */
interface ApiLogDao
