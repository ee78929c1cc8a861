package com.Melrario.dao;

parcelable Resource;
