-- 报表品牌字典：JXLS、帆软
MERGE INTO CORE_DICTIONARY (RWID, DCMX_KEY, ZDZ_ZIDZ) KEY (RWID, DCMX_KEY) VALUES
('EBB0373768D8465E8B946F5099028CA9', '5F1C2A7D9E3B4C6A8D0E1F2A3B4C5D6E', '{"report":"manager/corereport/reportserver?reportid=%s","input":"manager/corereport/reportserver?reportid=%s"}'),
('EBB0373768D8465E8B946F5099028CA9', '385D6FF9B8344D2D86F17BF98218B74A', '{"report":"ReportServer?reportlet=%s.cpt","input":"ReportServer?reportlet=%s.cpt&op=write"}');
