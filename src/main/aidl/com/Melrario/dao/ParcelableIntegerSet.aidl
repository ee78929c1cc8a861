package com.Melrario.dao;

parcelable ParcelableIntegerSet;
