package com.valrenia.npl.lang.runtime
