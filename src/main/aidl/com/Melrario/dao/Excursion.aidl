package com.Melrario.dao;

parcelable Excursion;
