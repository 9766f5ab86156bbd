package com.elsarex.api;

parcelable SipCallSession;
