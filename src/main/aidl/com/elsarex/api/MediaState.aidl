package com.elsarex.api;

parcelable MediaState;
