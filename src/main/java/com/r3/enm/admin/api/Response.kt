package com.r3.enm.admin.api

/**
 * Interface to denote a response object
 */
interface Response
