package com.r3.appeng.accounts.policy.api
